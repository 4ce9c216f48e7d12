/*
 * Writes names into an XContentBuilder as JSON objects whose keys are the ones NameXContentParser
 * reads back: data, language or hintLanguage, script, uid, entityType and optional extras. One
 * name type is written directly. The other is first converted to a NameBuilder, and a list
 * overload wraps several objects in an array. Single and fielded data are both encoded by
 * marshalFields as one pipe-separated string.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Given a list of <code>Name</code> yield an XContent stream with its fields.
 */
public final class NameXContent {

    private NameXContent() {

    }

    /**
     * Produce a startObject/endObject block with the parameter name.
     */
    public static void addNameToBuilder(XContentBuilder builder, com.dorrolia.rni.match.Name name) throws IOException {
        // Converting through NameBuilder.fromName gives this name type the same JSON layout as the
        // NameBuilder writer.
        addNameBuilderToBuilder(builder, NameBuilder.fromName(name));
    }

    /**
     * Produce a startObject/endObject block with the attributes of an rni-elastic name.
     */
    public static void addNameToBuilder(XContentBuilder builder, com.dorrolia.rni.es.Name name) throws IOException {
        builder.startObject();
        if (name.getFieldedData() != null) {
            builder.field("data", marshalFields(name.getFieldedData()));
        } else {
            // Single data is escaped the same way as the data key, so NameXContentParser reads it
            // back as exactly one field. Fielded data is joined the same way.
            builder.field("data", marshalFields(new String[] { name.getData() }));
        }
        // When a language is set, hintLanguage is written as an explicit null, so at most one of
        // the two carries a value.
        if (name.getLanguage() != null) {
            builder.field("language", name.getLanguage().ISO639_3());
            builder.nullField("hintLanguage");
        } else if (name.getHintLanguage() != null) {
            builder.field("hintLanguage", name.getHintLanguage().ISO639_3());
        }
        builder.field("script", name.getScript());
        builder.field("uid", name.getUid());
        builder.field("entityType", NEConstants.toString(name.getEntityType()));
        if (name.getLanguageOfOrigin() != null) {
            builder.field("languageOfOrigin", name.getLanguageOfOrigin().ISO639_3());
        }
        if (name.getFieldTypes() != null) {
            builder.field("fieldTypes", name.getFieldTypes());
        }
        if (name.getGender() != null) {
            builder.field("gender", name.getGender());
        }
        builder.endObject();
    }



    /**
     * Produce a startArray/endArray block with multiple blocks inside.
     */
    public static void addNameToBuilder(XContentBuilder builder, List<Name> names) throws IOException {
        builder.startArray();
        // Each element goes through the rni-elastic name overload, so each becomes one object in
        // the array.
        for (Name name : names) {
            addNameToBuilder(builder, name);
        }
        builder.endArray();
    }

    /**
     * Writes a NameBuilder's attributes to an XContent.
     */
    public static void addNameBuilderToBuilder(XContentBuilder builder, NameBuilder nameBuilder) throws IOException {
        builder.startObject();
        String[] fields = nameBuilder.fieldedData();
        if (fields != null) {
            builder.field("data", marshalFields(fields));
        } else {
            builder.field("data", marshalFields(new String[] { nameBuilder.data() }));
        }
        if (nameBuilder.language() != null) {
            builder.field("language", nameBuilder.language().ISO639_3());
            builder.nullField("hintLanguage");
        } else if (nameBuilder.hintLanguage() != null) {
            builder.field("hintLanguage", nameBuilder.hintLanguage().ISO639_3());
        }
        builder.field("script", nameBuilder.script());
        // script and uid are written whether or not they are set, unlike the conditional keys
        // below.
        builder.field("uid", nameBuilder.uid());
        // XContentBuilder can't take the enum directly
        builder.field("entityType", NEConstants.toString(nameBuilder.entityType()));
        if (nameBuilder.languageOfOrigin() != null) {
            builder.field("languageOfOrigin", nameBuilder.languageOfOrigin().ISO639_3());
        }
        if (nameBuilder.fieldTypes() != null) {
            builder.field("fieldTypes", nameBuilder.fieldTypes());
        }
        if (nameBuilder.gender() != null) {
            builder.field("gender", nameBuilder.gender());
        }
        builder.endObject();
    }


    /**
     * Joins fields with '|' and puts a backslash before each '\', '|' or '{' inside a field, so
     * that unmarshalFields can split the string and undo the escaping.
     */
    private static String marshalFields(String[] fields) {
        StringBuilder rv = new StringBuilder();
        for (String field : fields) {
            // Every field, the first included, gets a leading '|', and substring(1) drops the
            // first one. Example: ["Smith", "A|B"] builds "|Smith|A\|B" and returns "Smith|A\|B".
            // An empty array leaves the buffer empty, and substring(1) then throws
            // StringIndexOutOfBoundsException.
            rv.append('|');
            for (char c: field.toCharArray()) {
                switch (c) {
                case '\\':
                case '|':
                case '{':
                    rv.append('\\');
                    break;
                default:
                    break;
                }
                rv.append(c);
            }
        }
        return rv.substring(1);
    }

}
