package org.apache.shenyu.plugin.jwt.constants;

/**
 * 常量 .
 **/
public class JwtConstants {
    /**  前缀. */
    public static final String PREFIX = "URL_";

    /**  标识匿名用户. */
    public static final String UNLOGIN = "unLogin";

    /**  请求注册的路由 . */
    public static final String SIGNUP = "/**/users/signup/**";

    /**  请求无需要权限的路由 . */
    public static final String NOAUTH = "/**/noauth/**";

    /**  游客时，设置的统一token . */
    public static final String GENERAL_TOKEN = "123";

    /**  html 文件的匹配规则 . */
    public static final String HTML = "**.html";

    /**  未登录的响应码 . */
    public static final String LOGIN_FORBIDDEN = "AE401";

    /**  没有菜单权限的响应码 . */
    public static final String MENU_FORBIDDEN = "AE403";

    /**  登陆异常响应码 . */
    public static final String RESP_CODE_LOGIN_ERROR = "4001";

    /**  Referer. */
    public static final String REFERER = "Referer";

    /**  referer. */
    public static final String REFERER_LOWER_CASE = "referer";

    /**  参数定义. */
    public static final String APP_CODE = "appCode";

    /**  token. */
    public static final String TOKEN = "token";

    /**  响应码. */
    public static final String RESP_CODE = "respCode";

    /**  响应码描述. */
    public static final String RESP_DESC = "respDesc";

    /**  响应码. */
    public static final String CODE = "code";

    /**  响应码描述. */
    public static final String MESSAGE = "messge";

    /**  返回数据. */
    public static final String DATA = "data";

    /**  TOKEN 过期时间. */
    public static final String EXP_TIME = "expTime";

    /**  当前登录的用户信息. */
    public static final String USER_DETAILS = "userDetails";

    /**  用户ID. */
    public static final String USER_ID = "userId";

    /**  用户登录的来源信息. */
    public static final String LOGIN_SOURCE = "loginSource";

    /**  标签id. */
    public static final String TAG_ID = "tagId";

    /**  URI. */
    public static final String URI = "uri";

    /**  RPC 包名标识. */
    public static final String RPC_FLAG = "com.tydic";

    /**  所属租户. */
    public static final String MEMID_IN = "memIdIn";

    /**  可关联的租户. */
    public static final String MEMID_EXT = "memIdExt";

    /**  用户所属组织信息. */
    public static final String ORG_ID = "orgId";

    /**  用户所属组织路径信息. */
    public static final String ORG_PATH = "orgPath";
}
