/*
 * Holds one name, as plain text or as fielded text, together with the language, script,
 * identifying and entity properties that go with it. The constructor sets every field and only
 * getters follow, so nothing is replaced after construction, although the returned arrays are the
 * held ones.
 */
package com.dorrolia.rni.es;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/**
 * An rni-elastic name: data or fielded data, with its properties.
 */
public class Name {
    private String data;
    private String[] fieldedData;
    private LanguageCode language;
    private LanguageCode hintLanguage;
    private ISO15924 script;
    private String uid;
    private int entityType;
    private LanguageCode languageOfOrigin;
    private String[] fieldTypes;
    private String gender;

    /**
     * None of the arguments is checked, so any reference argument may be null.
     */
    public Name(String data, String[] fieldedData, LanguageCode language, LanguageCode hintLanguage,
                ISO15924 script, String uid, int entityType, LanguageCode languageOfOrigin, String[] fieldTypes,
                String gender) {
        this.data = data;
        this.fieldedData = fieldedData;
        this.language = language;
        this.hintLanguage = hintLanguage;
        this.script = script;
        this.uid = uid;
        this.entityType = entityType;
        this.languageOfOrigin = languageOfOrigin;
        this.fieldTypes = fieldTypes;
        this.gender = gender;
    }

    public String getData() {
        return data;
    }

    /**
     * The held array is returned without a copy, so a caller's changes to it change this name.
     */
    public String[] getFieldedData() {
        return fieldedData;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public LanguageCode getHintLanguage() {
        return hintLanguage;
    }

    public ISO15924 getScript() {
        return script;
    }

    public String getUid() {
        return uid;
    }

    public int getEntityType() {
        return entityType;
    }

    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    /**
     * Returned without a copy, like getFieldedData.
     */
    public String[] getFieldTypes() {
        return fieldTypes;
    }

    public String getGender() {
        return gender;
    }
}
