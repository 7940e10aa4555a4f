package view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.alrelia.rwb.R;

/**
 * 会话列表，带一行表头（msglist_head），所以列表位置比数据下标大1
 */
public class MsgListView extends ListView {

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addHeaderView(LayoutInflater.from(context).inflate(R.layout.msglist_head, this, false), null, false);
	}
}
