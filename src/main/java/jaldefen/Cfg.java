package jaldefen;

/** 配置 */
class Cfg {

	/** 消息与账户串的字段分隔符 */
	static final String sep = ",";
}
