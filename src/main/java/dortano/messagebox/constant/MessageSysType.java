/*
 * String constants for system codes, short uppercase identifiers, each with the system it denotes
 * noted beside it.
 */
package dortano.messagebox.constant;

/**
 * @Description 系统code类型
 */
public class MessageSysType {

    public final static String TYT_CODE = "TYT";// 台印通
    public final static String ERP_CODE = "ERP";// 印厂系统ERP
    public final static String DESIGN_CODE = "DESIGN"; // 印厂系统设计端
    public final static String MANAGER_CODE = "MANAGER";// 管理系统
    public final static String TBERP_CODE = "TBERP";// 塔比系统
    public final static String CLOUD_CODE = "CLOUD";// 云系统

}
