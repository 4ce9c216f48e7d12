// Stand-in for the outside name-matching library's name builder.
package com.dorrolia.rni.match;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.Arrays;
import java.util.Objects;

/**
 * Collects the data and properties of a name; a name is a person unless told otherwise.
 */
public class NameBuilder {
    private String data;
    private String[] fieldedData;
    private LanguageCode language;
    private LanguageCode hintLanguage;
    private ISO15924 script;
    private String uid;
    private int entityType = NEConstants.PERSON;
    private LanguageCode languageOfOrigin;
    private String[] fieldTypes;
    private String gender;

    public static NameBuilder data(String data) {
        NameBuilder builder = new NameBuilder();
        builder.data = data;
        return builder;
    }

    public static NameBuilder fromName(Name name) {
        NameBuilder builder = data(name.getData());
        builder.fieldedData = name.getFieldedData();
        builder.language = name.getLanguage();
        builder.hintLanguage = name.getHintLanguage();
        builder.script = name.getScript();
        builder.uid = name.getUid();
        builder.entityType = name.getEntityType();
        builder.languageOfOrigin = name.getLanguageOfOrigin();
        builder.fieldTypes = name.getFieldTypes();
        builder.gender = name.getGender();
        return builder;
    }

    public NameBuilder setData(String data) {
        this.data = data;
        this.fieldedData = null;
        return this;
    }

    public NameBuilder setFieldedData(String[] fieldedData) {
        this.fieldedData = fieldedData;
        this.data = null;
        return this;
    }

    public NameBuilder language(LanguageCode language) {
        this.language = language;
        return this;
    }

    public NameBuilder hintLanguage(LanguageCode hintLanguage) {
        this.hintLanguage = hintLanguage;
        return this;
    }

    public NameBuilder script(ISO15924 script) {
        this.script = script;
        return this;
    }

    public NameBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    public NameBuilder entityType(int entityType) {
        this.entityType = entityType;
        return this;
    }

    public NameBuilder languageOfOrigin(LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
        return this;
    }

    public NameBuilder gender(String gender) {
        this.gender = gender;
        return this;
    }

    public String data() {
        return data;
    }

    public String[] fieldedData() {
        return fieldedData;
    }

    public LanguageCode language() {
        return language;
    }

    public LanguageCode hintLanguage() {
        return hintLanguage;
    }

    public ISO15924 script() {
        return script;
    }

    public String uid() {
        return uid;
    }

    public int entityType() {
        return entityType;
    }

    public LanguageCode languageOfOrigin() {
        return languageOfOrigin;
    }

    public String[] fieldTypes() {
        return fieldTypes;
    }

    public String gender() {
        return gender;
    }

    public Name build() {
        return new Name(data, fieldedData, language, hintLanguage, script, uid, entityType, languageOfOrigin,
                fieldTypes, gender);
    }

    public Name buildAndComplete() throws com.dorrolia.rni.index.ImpossibleNameContentException {
        return build().obtainCompletedName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameBuilder that && build().equals(that.build());
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, Arrays.hashCode(fieldedData), language, script, uid, entityType);
    }
}
