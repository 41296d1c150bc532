/*
 * Pairs an incoming edge's relation label with its source vertex ID; JSON lists source before
 * type.
 */
package parser;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ 
	"source", "type"
	})
public class SourceMapEntry {
	public String type = "";
	public int source = 0;
	
	public SourceMapEntry(String newType, int newSource){
		source = newSource;
		type = newType;
	}
	
}
