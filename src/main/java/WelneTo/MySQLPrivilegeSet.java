/*
 * Maps MySQL GRANT keywords to PrivilegeType values and keeps one grant state per privilege under
 * a name. The static table is filled once at class load and read by fromName, while allPrivileges
 * lists the 29 individual privileges and leaves out All_priv. Each instance owns its map, and
 * clone gives the copy a separate map so later setGrant calls on one do not change the other.
 */
package WelneTo;

import java.util.HashMap;

final class MySQLPrivilegeSet extends Privilege {
    /**
     * nameToPrivilege
     **/
    private final static HashMap<String, PrivilegeType> nameToPrivilege = new HashMap();
    /**
     * allPrivileges
     **/
    public final static PrivilegeType[] allPrivileges = new PrivilegeType[]{PrivilegeType.Alter_priv, PrivilegeType.Alter_routine_priv,
            PrivilegeType.Create_priv, PrivilegeType.Create_routine_priv, PrivilegeType.Create_tablespace_priv,
            PrivilegeType.Create_tmp_table_priv, PrivilegeType.Create_user_priv, PrivilegeType.Create_view_priv,
            PrivilegeType.Delete_priv, PrivilegeType.Drop_priv, PrivilegeType.Event_priv, PrivilegeType.Execute_priv, PrivilegeType.File_priv,
            PrivilegeType.Grant_priv, PrivilegeType.Index_priv, PrivilegeType.Insert_priv, PrivilegeType.Lock_tables_priv,
            PrivilegeType.Proxies_priv, PrivilegeType.References_priv, PrivilegeType.Reload_priv, PrivilegeType.Repl_client_priv,
            PrivilegeType.Repl_slave_priv, PrivilegeType.Select_priv, PrivilegeType.Show_db_priv, PrivilegeType.Show_view_priv,
            PrivilegeType.Shutdown_priv, PrivilegeType.Super_priv, PrivilegeType.Trigger_priv, PrivilegeType.Update_priv};
    /**
     * privilegeMap
     **/
    private final HashMap<PrivilegeType, GrantState> privilegeMap;

    static {
        // ALL maps to All_priv, which allPrivileges does not contain.
        nameToPrivilege.put("ALL", PrivilegeType.All_priv);
        nameToPrivilege.put("ALTER", PrivilegeType.Alter_priv);
        nameToPrivilege.put("ALTER ROUTINE", PrivilegeType.Alter_routine_priv);
        nameToPrivilege.put("CREATE", PrivilegeType.Create_priv);
        nameToPrivilege.put("CREATE ROUTINE", PrivilegeType.Create_routine_priv);
        nameToPrivilege.put("CREATE TABLESPACE", PrivilegeType.Create_tablespace_priv);
        nameToPrivilege.put("CREATE TEMPORARY TABLES", PrivilegeType.Create_tmp_table_priv);
        nameToPrivilege.put("CREATE USER", PrivilegeType.Create_user_priv);
        nameToPrivilege.put("CREATE VIEW", PrivilegeType.Create_view_priv);
        nameToPrivilege.put("DELETE", PrivilegeType.Delete_priv);
        nameToPrivilege.put("DROP", PrivilegeType.Drop_priv);
        nameToPrivilege.put("EVENT", PrivilegeType.Event_priv);
        nameToPrivilege.put("EXECUTE", PrivilegeType.Execute_priv);
        nameToPrivilege.put("FILE", PrivilegeType.File_priv);
        // GRANT OPTION and GRANT both map to Grant_priv, as SHOW and SHOW DATABASES both map to
        // Show_db_priv below; PROXY maps to Proxies_priv.
        nameToPrivilege.put("GRANT OPTION", PrivilegeType.Grant_priv);
        nameToPrivilege.put("GRANT", PrivilegeType.Grant_priv);
        nameToPrivilege.put("INDEX", PrivilegeType.Index_priv);
        nameToPrivilege.put("INSERT", PrivilegeType.Insert_priv);
        nameToPrivilege.put("LOCK TABLES", PrivilegeType.Lock_tables_priv);
        nameToPrivilege.put("PROXY", PrivilegeType.Proxies_priv);
        nameToPrivilege.put("REFERENCES", PrivilegeType.References_priv);
        nameToPrivilege.put("RELOAD", PrivilegeType.Reload_priv);
        nameToPrivilege.put("REPLICATION CLIENT", PrivilegeType.Repl_client_priv);
        nameToPrivilege.put("REPLICATION SLAVE", PrivilegeType.Repl_slave_priv);
        nameToPrivilege.put("SELECT", PrivilegeType.Select_priv);
        nameToPrivilege.put("SHOW", PrivilegeType.Show_db_priv);
        nameToPrivilege.put("SHOW DATABASES", PrivilegeType.Show_db_priv);
        nameToPrivilege.put("SHOW VIEW", PrivilegeType.Show_view_priv);
        nameToPrivilege.put("SHUTDOWN", PrivilegeType.Shutdown_priv);
        nameToPrivilege.put("SUPER", PrivilegeType.Super_priv);
        nameToPrivilege.put("TRIGGER", PrivilegeType.Trigger_priv);
        nameToPrivilege.put("UPDATE", PrivilegeType.Update_priv);
    }

    /**
     * 构造函数
     *
     * @param name 名字
     */
    public MySQLPrivilegeSet(String name) {
        // Starts with an empty map, so every privilege reads as NO until set.
        this(name, new HashMap());
    }

    /**
     * 构造函数
     *
     * @param newName      名字
     * @param newPrivilege 新特权
     */
    private MySQLPrivilegeSet(String newName, HashMap<PrivilegeType, GrantState> newPrivilege) {
        super(newName);
        // The map is used as given, not copied; the public constructor and clone each pass a map
        // of their own.
        this.privilegeMap = newPrivilege;
    }

    /**
     * The privilege that a GRANT keyword names (SELECT, SHOW DATABASES or SHOW, GRANT OPTION or GRANT), else null.
     */
    public static PrivilegeType fromName(String keyword) {
        // The keyword is trimmed, its whitespace runs collapsed and upper-cased before lookup: "
        // grant   option " becomes "GRANT OPTION" and yields Grant_priv, while an unknown keyword
        // yields null.
        return nameToPrivilege.get(keyword.trim().replaceAll("\\s+", " ").toUpperCase());
    }

    /**
     * 设置授权
     *
     * @param priv  特权
     * @param grant 授权
     */
    @Override
    public void setGrant(PrivilegeType priv, GrantState grant) {
        // Setting a privilege again replaces its previous state.
        privilegeMap.put(priv, grant);
    }

    /**
     * 获取授权
     *
     * @param priv 特权
     * @return 授权
     */
    @Override
    public GrantState getGrant(PrivilegeType priv) {
        // A privilege never set yields NO rather than null.
        if (privilegeMap.containsKey(priv)) {
            return privilegeMap.get(priv);
        }
        return GrantState.NO;
    }

    /**
     * Returns a copy of this object.
     *
     * @return A copy of this object.
     */
    @Override
    public Object clone() {
        // HashMap.clone copies the map structure but not its entries, so the GrantState values are
        // shared with the copy.
        return new MySQLPrivilegeSet(getName(), (HashMap) privilegeMap.clone());
    }
}
