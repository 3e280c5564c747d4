/*
 * Checks that XML.toDSRecords turns a DataSource XML file into nested Maps and Lists, converting
 * types along the way, and that XML.recordToXML writes a record that parses back equal. It also
 * checks that ill-formed input throws XMLParsingException with the failing line in its message.
 */
package com.belvenix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLTest {

    @TempDir
    Path dir;

    @Test
    void dsXmlFileBecomesTheConfigMapAndWritesBack() throws Exception {
        // The sample covers boolean attributes, an escaped entity, both valueMap forms, a nested
        // list of bindings and a CDATA body.
        Path file = Files.writeString(dir.resolve("country.ds.xml"),
                "<DataSource ID=\"country\" serverType=\"sql\" dropExtraFields=\"true\">\n"
                + "  <fields>\n"
                + "    <field name=\"pk\" type=\"sequence\" primaryKey=\"true\" hidden=\"true\"/>\n"
                + "    <field name=\"name\" type=\"text\" title=\"Country &amp; Region\" length=\"50\"/>\n"
                + "    <field name=\"continent\" type=\"enum\">\n"
                + "      <valueMap><value>Europe</value><value>Asia</value></valueMap>\n"
                + "    </field>\n"
                + "    <field name=\"size\" type=\"integer\">\n"
                + "      <valueMap><value ID=\"1\">small</value><value ID=\"2\">large</value></valueMap>\n"
                + "    </field>\n"
                + "  </fields>\n"
                + "  <operationBindings>\n"
                + "    <operationBinding operationType=\"fetch\" operationId=\"big\">\n"
                + "      <customSQL><![CDATA[select * from country where size > 1]]></customSQL>\n"
                + "    </operationBinding>\n"
                + "  </operationBindings>\n"
                + "</DataSource>\n");

        Map ds = (Map) XML.toDSRecords(file.toString());

        assertEquals("country", ds.get("ID"));
        // The attribute text "true" comes back as a Boolean, not a String.
        assertEquals(Boolean.TRUE, ds.get("dropExtraFields"));
        Map fields = (Map) ds.get("fields");
        // Fields are keyed by name and keep document order.
        assertEquals(List.of("pk", "name", "continent", "size"), List.copyOf(fields.keySet()));
        Map pk = (Map) fields.get("pk");
        assertEquals("sequence", pk.get("type"));
        assertEquals(Boolean.TRUE, pk.get("primaryKey"));
        assertEquals("Country & Region", ((Map) fields.get("name")).get("title"));
        // A valueMap whose values carry no ID becomes a List of their texts.
        assertEquals(List.of("Europe", "Asia"), ((Map) fields.get("continent")).get("valueMap"));
        // With ID attributes, the valueMap becomes a Map from ID to text instead.
        assertEquals(Map.of("1", "small", "2", "large"), ((Map) fields.get("size")).get("valueMap"));
        List bindings = (List) ds.get("operationBindings");
        assertEquals(1, bindings.size());
        // CDATA content is taken literally, so the ">" survives unescaped.
        assertEquals("select * from country where size > 1", ((Map) bindings.get(0)).get("customSQL"));

        // written back as XML, the record reads back the same, a Map keyed by numbers included
        Map widths = new LinkedHashMap(Map.of("1", "50"));
        widths.put("2", List.of("a", "b"));
        // Values of all three kinds (String, List, Map) sit under numeric keys, so the round trip
        // must keep them as Map entries.
        widths.put("3", Map.of("x", "y"));
        ds.put("widths", widths);
        StringWriter out = new StringWriter();
        // The first argument is the root element name written around the record.
        XML.recordToXML("DataSource", ds, out);
        // toDSRecords also accepts a Reader, not only a file path.
        assertEquals(ds, XML.toDSRecords(new StringReader(out.toString())));
    }

    @Test
    void illFormedXmlThrowsXMLParsingException() {
        XMLParsingException e = assertThrows(XMLParsingException.class,
                () -> XML.toDSRecords(new StringReader("<DataSource ID=\"x\"><fields></DataSource>")));
        assertEquals(true, e.getMessage().contains("line 1"));
    }
}
