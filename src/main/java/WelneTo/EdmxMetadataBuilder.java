/*
 * Builds an EDMX metadata document as text, adding one table or action description per
 * processRequest call and closing it in writeFooter. The first call, or the footer if nothing came
 * before it, appends the XML prolog and opening Schema element, whose shape depends on
 * odataVersion. EntityType, ComplexType and Action elements go straight into the inherited
 * metadataBuffer. EntitySet, Singleton, function-import, Association and AssociationSet fragments
 * collect in instance strings, and writeFooter places these around and inside the EntityContainer.
 * One instance therefore holds the state of one document and needs writeFooter to run after the
 * last table.
 */
package WelneTo;

import java.io.OutputStream;
import java.util.Vector;

public class EdmxMetadataBuilder extends BaseMetadataWriter
{
  /**
   * Set once the prolog has been appended, so later requests and the footer do not write a second
   * header.
   */
  private boolean initialized = false;
  public OutputStream OutputStream = null;
  private ResponseContext responseContext = null;
  /**
   * Container children (EntitySet, Singleton and action imports) held back until writeFooter emits
   * them inside EntityContainer.
   */
  private String entitySetsXml = "";
  /**
   * Association elements, built only below version 4.0 and written just before the container in
   * writeFooter.
   */
  private String associationsXml = "";
  /**
   * Filled as a side effect of buildAssociation and written after the entity sets inside the
   * container.
   */
  private String associationSetsXml = "";

  @Override
  public void processRequest(ServiceRequest request, ResponseContext context) throws RequestException
  {
    // The header is written lazily, so it comes first whatever kind of item arrives first.
    if (!initialized) initMetadataHeader(request);
    String type = context.getAttribute("odata:type");
    // An "action" type builds an action. A "singleton" type becomes a Singleton only when
    // odataVersion is above 3.0. Every other case, including a missing type, becomes an ordinary
    // EntitySet.
    if ((type != null) && (type.equals("action"))) writeAction(request, context);
    else if ((type != null) && (type.equals("singleton")) && (odataVersion > 3.0)) writeEntitySet(request, context, true); else writeEntitySet(request, context, false);
  }

  @Override
  protected void onServiceError(ServiceRequest request, RequestException se)
  {
    // Errors are dropped by clearing the registry's current collection, and nothing is added to
    // the buffer.
    ErrorRegistry.getInstance().getCurrent().clear();
  }

  private void initMetadataHeader(ServiceRequest request) throws RequestException
  {
    // The flag is set before the try, so a failing header attempt is not repeated on later calls.
    initialized = true;
    try
    {
      if (responseContext == null) responseContext = request.getResponseContext();
      // The content type is added only when the request carries a "_httpheaders" collection.
      if (request.getHeaders("_httpheaders") != null) request.getHeaders("_httpheaders").add("Content-Type", "application/xml;charset=utf-8");
      // A missing or empty namespace falls back to a fixed default, because it prefixes every
      // qualified type name written later.
      if ((namespace == null) || (namespace.length() <= 0)) namespace = "RSSBusDB";
      // Version 4.0 and above gets the 4.0 Edmx envelope. Exactly 3.0 gets DataServiceVersion 3.0
      // attributes. Any other value, for example 2.0 or 3.5, gets the 2.0 envelope with deeper
      // indentation.
      if (odataVersion >= 4.0) metadataBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n  <edmx:DataServices>\r\n    <Schema Namespace=\"" + namespace + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n"); else if (odataVersion == 3.0) metadataBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n    <Schema Namespace=\"" + namespace + "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n"); else metadataBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n        <Schema Namespace=\"" + namespace + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
    }
    catch (RequestException e)
    {
      // Header failures go to handleError instead of propagating out of this method.
      handleError(request, e);
    }
  }

  /**
   * Maps one column to a single Property line, and the order of the checks decides the type. For
   * example, "Int64" lowercases to "int64" and matches the long branch before the int branch,
   * giving Edm.Int64. Binary and guid types are matched by suffix, and anything unmatched becomes
   * Edm.String.
   */
  private String buildPropertyXml(String cname, String ctype, String csize, String iskey, String isnullable)
  {
    // Other sizes pass through unchanged, so "50" becomes MaxLength="50". Only the binary and
    // string branches use the size.
    if (TypeUtils.isUnbounded(csize)) csize = "Max";
    String xml;
    isnullable = isnullable.toLowerCase();
    // A key column is always written as Nullable="false", whatever the nullable attribute says.
    if (iskey.toLowerCase().equals("true")) isnullable = "false";
    xml = "\t<Property Name=\"" + cname + "\" Type=\""; String datatype = ctype.toLowerCase().trim();
    // Under 4.0 an exact "date" becomes Edm.Date. Below 4.0 it falls through to the next branch
    // and becomes Edm.DateTime.
    if ((odataVersion >= 4.0) && (datatype.equals("date"))) xml += "Edm.Date\" Nullable=\"" + isnullable + "\"";
    else if ((datatype.startsWith("date")) || (datatype.startsWith("datetime"))) {
      // Any other date-prefixed type, for example "datetime2", gives Edm.DateTimeOffset under 4.0
      // and Edm.DateTime below it.
      xml += "Edm.DateTime"; if (odataVersion >= 4.0) xml += "Offset"; xml += "\" Nullable=\"" + isnullable + "\"";
    } else if (datatype.equals("time")) {
      // Only an exact "time" matches here, and 4.0 renames the type to Edm.TimeOfDay.
      xml += "Edm.Time"; if (odataVersion >= 4.0) xml += "OfDay"; xml += "\" Nullable=\"" + isnullable + "\"";
    } else if ((datatype.startsWith("int64")) || (datatype.startsWith("long")))
      xml += "Edm.Int64\" Nullable=\"" + isnullable + "\"";
    else if ((datatype.startsWith("int")) || (datatype.startsWith("integer")))
      xml += "Edm.Int32\" Nullable=\"" + isnullable + "\"";
    else if (datatype.startsWith("double"))
      xml += "Edm.Double\" Nullable=\"" + isnullable + "\"";
    else if ((datatype.startsWith("bool")) || (datatype.startsWith("boolean"))) xml += "Edm.Boolean\" Nullable=\"" + isnullable + "\"";
    else if (datatype.startsWith("decimal")) xml += "Edm.Decimal\" Nullable=\"" + isnullable + "\"";
    else if (datatype.endsWith("binary")) {
      // A suffix match, so "varbinary" lands here. FixedLength="false" is added only below 4.0.
      xml += "Edm.Binary\" Nullable=\"" + isnullable + "\" MaxLength=\"" + csize + "\" "; if (odataVersion < 4.0) xml += "FixedLength=\"false\" ";
    } else if (datatype.endsWith("guid")) {
      xml += "Edm.Guid\" Nullable=\"" + isnullable + "\"";
    } else { xml += "Edm.String\" Nullable=\"" + isnullable + "\" MaxLength=\"" + csize + "\" "; if (odataVersion < 4.0) xml += "FixedLength=\"false\" ";
    }
    // Every branch leaves the element open, so this single close serves them all.
    xml += "/>\r\n";
    return xml;
  }

  /**
   * Registers the table in entitySetsXml, then builds Key, Property and navigation XML from
   * per-column attribute vectors. The EntityType goes to the buffer. Below 4.0, Association
   * elements are also added to associationsXml.
   */
  private void writeEntitySet(ServiceRequest request, ResponseContext context, boolean singleton) throws RequestException
  {
    // The other odata:* vectors are read by the same index i, so each must list columns in the
    // same order as odata:cname.
    Vector cnames = context.getAttributes("odata:cname", false);
    String tablename = context.getAttribute("odata:table");
    String iskey = "";
    String cname = "";
    String keyxml = "";
    String xml = "";
    String navxml = "";
    Vector relationships = null;

    // With no column names nothing is written for this table, not even its entity set entry.
    if (cnames == null) return;
    // A Singleton uses a Type attribute and an EntitySet uses EntityType. For example, namespace
    // "Db" and table "Orders" give EntityType="Db.Orders".
    entitySetsXml += childIndent + "<" + (singleton ? "Singleton" : "EntitySet") + " Name=\"" + tablename + "\" " + (singleton ? "Type" : "EntityType") + "=\"" + namespace + "." + tablename + "\" />\r\n";

    for (int i = 0; i < cnames.size(); i++)
    {
      // The sanitized name is used for both Property and PropertyRef, so key references match the
      // property names.
      cname = TypeUtils.sanitizeName((String)cnames.get(i));
      iskey = context.getAttributes("odata:iskey", false).elementAt(i);
      String isnullable = context.getAttributes("odata:isnullable", false).elementAt(i);
      String cdatatype = context.getAttributes("odata:cdatatype", false).elementAt(i);
      String csize = context.getAttributes("odata:csize", false).elementAt(i);
      String relationshipsStr = context.getAttributes("odata:relationships", false).elementAt(i);
      // Each key column adds one PropertyRef, so a composite key lists its columns in column
      // order.
      if (iskey.toLowerCase().equals("true")) keyxml += grandChildIndent + "<PropertyRef Name=\"" + cname + "\" />\r\n";
      xml += buildPropertyXml(cname, cdatatype, csize, iskey, isnullable);
      // Each column can carry its own relationship list. The index z restarts at 0 per column, so
      // association numbering counts within that column's list.
      if (!StringUtils.isEmpty(relationshipsStr))
      {
        relationships = Relationship.parse(relationshipsStr);
        if (relationships != null)
          for (int z = 0; z < relationships.size(); z++)
            navxml += buildNavigationProperty((Relationship)relationships.get(z), tablename, z);
        // Associations are built only below 4.0, because 4.0 navigation properties name their
        // target type directly.
        if ((relationships != null) && (odataVersion < 4.0)) for (int z = 0; z < relationships.size(); z++)
            associationsXml += buildAssociation((Relationship)relationships.get(z), tablename, z);
      }
    }
    // The Key block is emitted even when no column is a key, and navigation properties follow all
    // Property elements.
    xml = baseIndent + "<EntityType Name=\"" + tablename + "\">\r\n" + childIndent + "<Key>\r\n" + keyxml + childIndent + "</Key>\r\n" + xml + navxml + baseIndent + "</EntityType>\r\n";
    metadataBuffer.append(xml);
    writeResponse(request);
  }

  @Override
  protected void writeFooter(ServiceRequest request) throws RequestException
  {
    // The footer can be the first call when no table came through, so the header is still written
    // to match the closing tags.
    if (!initialized) initMetadataHeader(request);
    // The m:IsDefaultEntityContainer attribute is added only below 4.0, because only those headers
    // declare the m prefix.
    metadataBuffer.append(associationsXml + baseIndent + "<EntityContainer Name=\"" + namespace + "Container\"" + (odataVersion < 4.0 ? " m:IsDefaultEntityContainer=\"true\"" : "") + ">\r\n");
    metadataBuffer.append(entitySetsXml + associationSetsXml + baseIndent + "</EntityContainer>\r\n    </Schema>\r\n  </edmx:DataServices>\r\n</edmx:Edmx>\r\n");
    writeResponse(request);
  }

  /**
   * Returns one Association element and appends the matching AssociationSet to associationSetsXml.
   * Namespace "Db", table "Orders", relationship "Lines" and index 0 give "Db_Orders_Lines_1", the
   * same formula buildNavigationProperty uses for its Relationship attribute.
   */
  private String buildAssociation(Relationship rel, String tablename, int index)
  {
    String xml = "";
    String assocName = namespace + "_" + tablename + "_" + rel.name + "_" + (index + 1);
    // By default the target end is 0..1 and this table's end is many. A multiplicity of 0 swaps
    // them.
    String multiplicityFrom = "0..1", multiplicityTo = "*";
    if ((rel != null) && (rel.multiplicity == 0))
    {
      multiplicityFrom = "*";
      multiplicityTo = "0..1";
    }

    xml = new StringBuilder("<Association Name=\"").append(assocName).append("\">").toString();
    // Role names take the form target_table and table_target. NavigationProperty roles and
    // AssociationSet ends reuse the same strings.
    xml = xml + "<End Type=\"" + namespace + "." + rel.targetTable + "\" Role=\"" + rel.targetTable + "_" + tablename + "\" Multiplicity=\"" + multiplicityFrom + "\" />";
    xml = xml + "<End Type=\"" + namespace + "." + tablename + "\" Role=\"" + tablename + "_" + rel.targetTable + "\" Multiplicity=\"" + multiplicityTo + "\" />";
    xml += "</Association>";

    // The set name is also numbered with index+1, for example "Orders_Lines_Target_1".
    String assocsetName = tablename + "_" + rel.name + "_" + rel.targetTable + "_" + (index + 1);
    String assocsetXml = childIndent + new StringBuilder("<AssociationSet Name=\"").append(assocsetName).append("\" Association=\"").append(namespace + "." + assocName).append("\">\r\n").toString();
    assocsetXml = assocsetXml + grandChildIndent + "<End Role=\"" + rel.targetTable + "_" + tablename + "\" EntitySet=\"" + rel.targetTable + "\" />\r\n";
    assocsetXml = assocsetXml + grandChildIndent + "<End Role=\"" + tablename + "_" + rel.targetTable + "\" EntitySet=\"" + tablename + "\" />\r\n";
    assocsetXml = assocsetXml + childIndent + "</AssociationSet>\r\n";

    associationSetsXml += assocsetXml;
    return xml;
  }

  /**
   * Under 4.0 the property types itself by the target, and a multiplicity of 0 wraps it, for
   * example Collection(Db.Lines). Below 4.0 it points at the Association by name.
   */
  private String buildNavigationProperty(Relationship rel, String tablename, int index)
  {
    String xml = new StringBuilder("<NavigationProperty Name=\"").append(rel.name).append("\" ").toString();
    if (odataVersion >= 4.0)
    {
      String reltype = namespace + "." + rel.targetTable;
      if (rel.multiplicity == 0) reltype = "Collection(" + reltype + ")";
      xml += "Type=\"" + reltype + "\"/>";
    }
    else
    {
      // Must match buildAssociation's name and role strings exactly, or the navigation property
      // refers to no association.
      String assocName = namespace + "_" + tablename + "_" + rel.name + "_" + (index + 1);
      xml = xml + "Relationship=\"" + namespace + "." + assocName + "\" ";
      xml = xml + "ToRole=\"" + rel.targetTable + "_" + tablename + "\" ";
      xml = xml + "FromRole=\"" + tablename + "_" + rel.targetTable + "\"/>";
    }
    return xml;
  }

  /**
   * Input parameters become Edm.String Parameter elements. Output names become properties of a
   * ComplexType "<action>Output", which is used as a collection return type.
   */
  private void writeAction(ServiceRequest request, ResponseContext context) throws RequestException
  {
    Vector pnames = context.getAttributes("odata:pname", false);
    String actionName = context.getAttribute("odata:action");
    if (pnames == null) return;

    Vector outputParams = new Vector();
    StringBuilder xml = new StringBuilder();
    for (int i = 0; i < pnames.size(); i++)
    {
      String pname = (String)pnames.get(i);
      String preq = context.getAttributes("odata:prequired", false).elementAt(i);
      String pmode = context.getAttributes("odata:pmode", false).elementAt(i);
      // Parameters whose mode is neither input nor output are skipped.
      if (pmode.equalsIgnoreCase("input"))
      {
        xml.append(grandChildIndent + "<Parameter Name=\"" + pname + "\" Type=\"Edm.String\" ");
        if (odataVersion < 4) xml.append("Mode=\"In\" ");
        // Only a required flag of "true" adds Nullable="false". A missing flag or any other value
        // leaves the default.
        if ((preq != null) && (preq.equalsIgnoreCase("true"))) xml.append("Nullable=\"false\" ");
        xml.append("/>\r\n");
      }
      else if (pmode.equalsIgnoreCase("output"))
      {
        outputParams.add(pname);
      }
    }
    // The output ComplexType goes into the schema buffer before the Action that references it.
    if (outputParams.size() > 0)
    {
      StringBuilder outputXml = new StringBuilder(childIndent + "<ComplexType Name=\"" + actionName + "Output\">\r\n");
      for (int i = 0; i < outputParams.size(); i++)
      {
        outputXml.append(grandChildIndent + "<Property Name=\"" + (String)outputParams.get(i) + "\" Type=\"Edm.String\"/>\r\n");
      }
      outputXml.append(childIndent + "</ComplexType>\r\n");
      metadataBuffer.append(outputXml.toString());
    }
    // Below 4.0 the parameters are nested inside an import element in the container, and Mode="In"
    // was added for those versions above.
    if (odataVersion < 4.0)
    {
      entitySetsXml += childIndent + "<" + getDescription() + " Name=\"" + actionName + "\" ";
      if (outputParams.size() > 0) entitySetsXml += "ReturnType=\"Collection(" + namespace + "." + actionName + "Output)\"";
      entitySetsXml += ">\r\n";
      entitySetsXml += grandChildIndent + xml.toString();
      entitySetsXml += childIndent + "</" + getDescription() + ">\r\n";
    }
    else
    {
      // Under 4.0 the container holds only a reference to the action, while the full Action
      // declaration goes to the schema buffer.
      entitySetsXml += childIndent + "<" + getDescription() + " Name=\"" + actionName + "\" Action=\"" + namespace + "." + actionName + "\" />\r\n";
      StringBuilder sb = new StringBuilder();
      sb.append(childIndent + "<Action Name=\"" + actionName + "\" IsBound=\"false\">\r\n");
      sb.append(xml.toString());
      if (outputParams.size() > 0)
      {
        sb.append(grandChildIndent + "<ReturnType Type=\"Collection(" + namespace + "." + actionName + "Output)\" />\r\n");
      }
      sb.append(childIndent + "</Action>\r\n");
      metadataBuffer.append(sb.toString());
    }
  }
}
