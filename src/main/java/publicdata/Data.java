/*
 * Holds process-wide session and screen state as private static fields behind plain static getters
 * and setters, so any class can read or change a value without an instance. Setters store whatever
 * they are given, null included, with no checks or locking, and the last write wins. Most values
 * are strings even where they hold numbers or flags, such as the "0" counters and the "300" and
 * "3600" times. After a successful sign-in, the login screen sets the account, password, login
 * time, the seven profile fields and both jgtime values. All other fields keep the defaults shown
 * until some caller sets them.
 */
package publicdata;

public class Data {
	private static String tag = "";//软件标识 
	/**
	 * Holds "none" until login stores the entered account. Login also names the saved picture
	 * after this value.
	 */
	private static String Name = "none";//帐号
	private static String Pass = "";//帐号密码
	private static String yhlx = "0";//用户类型
	private static String yhname = "";//用户名称
	private static String yhphoto = "";//头像
	private static String yhweixin = "";//用户微信
	private static String yhqq = "";//用户qq
	private static String yhemail = "";//用户邮箱
	private static String yhyn = "0";//用户隐私
	private static String fb = "0";//刷新重连标识
	private static String refresh = "0";//刷新标识
	private static String loginok = "0";//登录标识
	private static String logintime = "0";//登录时间
	private static String webtime = "0";//列表加载网站申请数据时间 
	private static String metime = "0";//"我"加载网站数据时间
	private static String msgstr = "0";//状态回传
	private static String upstr = "0";//列表下拉数据
	/**
	 * Login falls back to the current values of these two, so these defaults stand until a reply
	 * supplies fields 9 and 10.
	 */
	private static String jgtime = "300";//极光推送时间
	private static String jgtimex = "3600";//极光推送冻结时间
	private static String online = "0";//极光状态
	private static String type = "10000";//软件通知分类
	private static String sendname = "none";//查找聊天对象
	private static String sendnamenc = "none";//对象昵称
	private static String chataction = "no";//聊天查询记录
	/**
	 * The only int field; it starts at 0.
	 */
	private static int chatnum = 0;//聊天对象
	private static String gxid = "0";//列表数据编号
	/**
	 * The only field that starts as null, so readers must handle a missing array before any call
	 * to seturlhtdata.
	 */
	private static String[] urlhtdata = null;//网站添加到ListView数据
	private static String xgstr = "";//修改相关
	private static String label = "";//sqlite查询条件
    private static String detail = "";//sqlite信息
    private static String extra = "";//sqlite扩展
    private static String flag = "";//sqlite事件
    private static String url = "";//web页面
    private static String zkqwString = "";//招考单位扩展信息
	public static String getTag() {
		return tag;
	}
	public static void setTag(String tag) {
		Data.tag = tag;
	}
	public static String getName() {
		return Name;
	}
	public static void setName(String Name) {
		Data.Name = Name;
	}
	public static String getPass() {
		return Pass;
	}
	/**
	 * Login sets this to the text of its password box, untrimmed.
	 */
	public static void setPass(String Pass) {
		Data.Pass = Pass;
	}
	public static String getyhlx() {
		return yhlx;
	}
	public static void setyhlx(String yhlx) {
		Data.yhlx = yhlx;
	}
	public static String getyhname() {
		return yhname;
	}
	public static void setyhname(String yhname) {
		Data.yhname = yhname;
	}
	public static String getyhphoto() {
		return yhphoto;
	}
	public static void setyhphoto(String yhphoto) {
		Data.yhphoto = yhphoto;
	}
	public static String getyhweixin() {
		return yhweixin;
	}
	public static void setyhweixin(String yhweixin) {
		Data.yhweixin = yhweixin;
	}
	public static String getyhqq() {
		return yhqq;
	}
	public static void setyhqq(String yhqq) {
		Data.yhqq = yhqq;
	}
	public static String getyhemail() {
		return yhemail;
	}
	public static void setyhemail(String yhemail) {
		Data.yhemail = yhemail;
	}
	public static String getyhyn() {
		return yhyn;
	}
	public static void setyhyn(String yhyn) {
		Data.yhyn = yhyn;
	}
	public static String getfb() {
		return fb;
	}
	public static void setfb(String fb) {
		Data.fb = fb;
	}
	public static String getrefresh() {
		return refresh;
	}
	public static void setrefresh(String refresh) {
		Data.refresh = refresh;
	}
	
	public static String getloginok() {
		return loginok;
	}
	public static void setloginok(String loginok) {
		Data.loginok = loginok;
	}
	/**
	 * Login stores whole seconds since the epoch here, as text.
	 */
	public static String getlogintime() {
		return logintime;
	}
	public static void setlogintime(String logintime) {
		Data.logintime = logintime;
	}
	public static String getwebtime() {
		return webtime;
	}
	public static void setwebtime(String webtime) {
		Data.webtime = webtime;
	}
	public static String getmetime() {
		return metime;
	}
	public static void setmetime(String metime) {
		Data.metime = metime;
	}
	public static String getmsgstr() {
		return msgstr;
	}
	public static void setmsgstr(String msgstr) {
		Data.msgstr = msgstr;
	}
	public static String getupstr() {
		return upstr;
	}
	public static void setupstr(String upstr) {
		Data.upstr = upstr;
	}
	public static String getjgtime() {
		return jgtime;
	}
	/**
	 * Login sets this from reply field 9, or back to its current value when the reply lacks that
	 * field.
	 */
	public static void setjgtime(String jgtime) {
		Data.jgtime = jgtime;
	}
	public static String getjgtimex() {
		return jgtimex;
	}
	/**
	 * Login sets this the same way from reply field 10.
	 */
	public static void setjgtimex(String jgtimex) {
		Data.jgtimex = jgtimex;
	}
	public static String getonline() {
		return online;
	}
	public static void setonline(String online) {
		Data.online = online;
	}
	public static String gettype() {
		return type;
	}
	public static void settype(String type) {
		Data.type = type;
	}
	public static String getsendname() {
		return sendname;
	}
	public static void setsendname(String sendname) {
		Data.sendname = sendname;
	}
	public static String getsendnamenc() {
		return sendnamenc;
	}
	public static void setsendnamenc(String sendnamenc) {
		Data.sendnamenc = sendnamenc;
	}
	
	public static String getchataction() {
		return chataction;
	}
	public static void setchataction(String chataction) {
		Data.chataction = chataction;
	}
	public static int getchatnum() {
		return chatnum;
	}
	/**
	 * No range is enforced, so zero and negative values are kept as given.
	 */
	public static void setchatnum(int chatnum) {
		Data.chatnum = chatnum;
	}
	public static String getgxid() {
		return gxid;
	}
	public static void setgxid(String gxid) {
		Data.gxid = gxid;
	}
	/**
	 * Returns the stored array itself rather than a copy, so a change made through it is seen by
	 * every later reader.
	 */
	public static String[] geturlhtdata() {
		return urlhtdata;
	}
	/**
	 * Keeps the caller's array reference without copying, so later changes by the caller show
	 * through geturlhtdata.
	 */
	public static void seturlhtdata(String[] urlhtdata) {
		Data.urlhtdata = urlhtdata;
	}
	public static String getxgstr() {
		return xgstr;
	}
	public static void setxgstr(String xgstr) {
		Data.xgstr = xgstr;
	}
	/**
	 * The capitalized getters here differ from the lower-case ones only in naming; each still
	 * returns its static field unchanged.
	 */
	public static String getLabel() {
		return label;
	}
	public static void setLabel(String label) {
		Data.label = label;
	}
	public static String getDetail() {
		return detail;
	}
	public static void setDetail(String detail) {
		Data.detail = detail;
	}
	public static String getExtra() {
		return extra;
	}
	public static void setExtra(String extra) {
		Data.extra = extra;
	}
	public static String getFlag() {
		return flag;
	}
	public static void setFlag(String flag) {
		Data.flag = flag;
	}
	public static String geturl() {
		return url;
	}
	public static void seturl(String url) {
		Data.url = url;
	}
	public static String getzkqwString() {
		return zkqwString;
	}
	/**
	 * Like every setter here, this simply replaces the static value, which then lasts until the
	 * next call or the end of the process.
	 */
	public static void setzkqwString(String zkqwString) {
		Data.zkqwString = zkqwString;
	}
}
