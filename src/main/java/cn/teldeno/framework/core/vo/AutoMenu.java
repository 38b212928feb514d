/*
 * Lists four menu modes, each carrying the lower-case string that value() returns.
 */
package cn.teldeno.framework.core.vo;

/*
    自动菜单
 */
public enum AutoMenu {
    NONE("none"),
    AUTO("auto"),
    DELETE("delete"),
    REWRITE("rewrite");

    private String value;

    AutoMenu(String value){
        this.value = value;
    }

    public String value(){
        return value;
    }
}
