/*
 * Holds a privilege's fixed name and leaves storing and reading each grant state, and cloning, to
 * subclasses. A class-wide table maps each PrivilegeType constant to the privilege's keyword text.
 * The table is filled once when the class loads and is never changed by the code shown.
 */
package WelneTo;

import java.util.HashMap;

/**
 * Base class for representing Privilege objects.
 * 
 */

abstract class Privilege 
{
	/** The name of this privilege */
	private final String name;

  /**
   * A table mapping privilege types to names.
   */
  private final static HashMap<PrivilegeType,String> privilegeNames = new HashMap<PrivilegeType,String>();
  
  /**
   * The static block runs once, before any constructor can run, so the table is complete before
   * any instance exists. It holds thirty entries, one for each put.
   */
  static
  {
    // Keys are enum constants and each is put only once, so no later put overwrites an earlier
    // one.
    privilegeNames.put(PrivilegeType.All_priv,
      "ALL");
    privilegeNames.put(PrivilegeType.Alter_priv,
        "ALTER");
    privilegeNames.put(PrivilegeType.Alter_routine_priv,
        "ALTER ROUTINE");
    privilegeNames.put(PrivilegeType.Create_priv,
        "CREATE");
    privilegeNames.put(PrivilegeType.Create_routine_priv,
        "CREATE ROUTINE");
    privilegeNames.put(PrivilegeType.Create_tablespace_priv,
        "CREATE TABLESPACE");
    // Several texts do not follow the constant's spelling: Create_tmp_table_priv maps to CREATE
    // TEMPORARY TABLES, and further down Grant_priv maps to GRANT OPTION, Proxies_priv to PROXY
    // and Show_db_priv to SHOW DATABASES. The text therefore cannot be built by dropping the _priv
    // suffix and replacing underscores.
    privilegeNames.put(PrivilegeType.Create_tmp_table_priv,
        "CREATE TEMPORARY TABLES");
    privilegeNames.put(PrivilegeType.Create_user_priv,
        "CREATE USER");
    privilegeNames.put(PrivilegeType.Create_view_priv,
        "CREATE VIEW");
    privilegeNames.put(PrivilegeType.Delete_priv,
        "DELETE");
    privilegeNames.put(PrivilegeType.Drop_priv,
        "DROP");
    privilegeNames.put(PrivilegeType.Event_priv,
        "EVENT");
    privilegeNames.put(PrivilegeType.Execute_priv,
        "EXECUTE");
    privilegeNames.put(PrivilegeType.File_priv,
        "FILE");
    privilegeNames.put(PrivilegeType.Grant_priv,
        "GRANT OPTION");
    privilegeNames.put(PrivilegeType.Index_priv,
        "INDEX");
    privilegeNames.put(PrivilegeType.Insert_priv,
        "INSERT");
    privilegeNames.put(PrivilegeType.Lock_tables_priv,
        "LOCK TABLES");
    privilegeNames.put(PrivilegeType.Proxies_priv,
        "PROXY");
    privilegeNames.put(PrivilegeType.References_priv,
        "REFERENCES");
    privilegeNames.put(PrivilegeType.Reload_priv,
        "RELOAD");
    privilegeNames.put(PrivilegeType.Repl_client_priv,
        "REPLICATION CLIENT");
    privilegeNames.put(PrivilegeType.Repl_slave_priv,
        "REPLICATION SLAVE");
    privilegeNames.put(PrivilegeType.Select_priv,
        "SELECT");
    privilegeNames.put(PrivilegeType.Show_db_priv,
        "SHOW DATABASES");
    privilegeNames.put(PrivilegeType.Show_view_priv,
        "SHOW VIEW");
    privilegeNames.put(PrivilegeType.Shutdown_priv,
        "SHUTDOWN");
    privilegeNames.put(PrivilegeType.Super_priv,
        "SUPER");
    privilegeNames.put(PrivilegeType.Trigger_priv,
        "TRIGGER");
    privilegeNames.put(PrivilegeType.Update_priv,
        "UPDATE");
  }
  
  /** 
   * Constructor.
   * 
   * @param name the name of this privilege
   */
  protected Privilege(final String name)
  {
    // The name is final and is set only here, so getName returns the constructor's argument for
    // the object's whole life; a null argument is stored as it is.
    this.name = name;
  }

  /**
   * Get the name of this privilege.
   */
  public String getName()
  {
  	// Returns the stored name unchanged; a subclass's grant states have no effect on it.
  	return this.name;
  }
  
  /**
   * Set the privilege associated with this object. 
   */
  public abstract void setGrant(final PrivilegeType grantType, final GrantState state);
  
  /**
   * Get the privilege associated with this object.
   */
  public abstract GrantState getGrant(final PrivilegeType grantType);
  
  /**
   * Clone this object.
   */
  @Override
  public abstract Object clone();
  
}
