/*
 * Describes one graph vertex for JSON output; Jackson writes its properties in the listed order
 * and the incoming edges under incomingEdges. setValue turns a parsed node's text into the output
 * value form and fills actualValue and SPFsym for constants, symbolic strings and predicates.
 */
package parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedList;
import java.util.List;

@JsonPropertyOrder({"num", "actualValue", "incomingEdges", "sourceConstraints", "timeStamp", "type", "id", "value", "SPFsym"})
public class PrintConstraint {

    public int num = 0;
    public String actualValue = "";

    @JsonProperty("incomingEdges")
    public List<SourceMapEntry> sourceMap;

    public List<PrintConstraint> sourceConstraints;

    public long timeStamp;

    public int type = 0;
    public int id = 0;
    public String value = "";
    public String SPFsym = "";

    @JsonIgnore
    public static final long serialVersionUID = 1L;

    @JsonIgnore
    public int globalNum = 0;


    // Starting both lists empty makes a vertex without edges serialize with empty arrays.
    public PrintConstraint() {
        this.sourceConstraints = new LinkedList<PrintConstraint>();
        this.sourceMap = new LinkedList<SourceMapEntry>();
    }

    // Appends -! and the ID, e.g. value r2!:!getStringValue!! with id 1 gives
    // r2!:!getStringValue!!-!1.
    public String valueToString () {
        return value.concat("-!"+id);
    }

    // Each check is a separate prefix or suffix test on the original text, and text matching none
    // is stored as is. For example CONST_BAA gives value "BAA"!:!<init> with actualValue BAA, and
    // r2_2_SYMSTRING keeps its full text in SPFsym while value starts with r2, the part before the
    // first underscore.
    public void setValue(String value) {
        this.value = value;
        if (value.startsWith("CONST")) {
            String constString = value.substring(value.indexOf('_')+1);
            this.value = "\"" + constString + "\"!:!<init>";
            this.actualValue = constString;
        }
        if (value.endsWith("SYMSTRING")) {
            this.SPFsym = value;
            String symString = value.substring(0, value.indexOf('_'));
            this.value = symString + "!:!getStringValue!!";
        }
        if (value.startsWith("touppercase")) {
            this.value = "toUpperCase!!!:!0";
        }
        if (value.startsWith("concat")) {
            this.value = "concat!!Ljava/lang/String;!:!0";
        }
        if (value.startsWith("contains")) {
            this.value = "contains!!Ljava/lang/CharSequence;!:!0";
            this.actualValue = "true";
        }
        // contains and notcontains share one value and differ only in actualValue, true or false.
        if (value.startsWith("notcontains")) {
            this.value = "contains!!Ljava/lang/CharSequence;!:!0";
            this.actualValue = "false";
        }
    }

}
