// Stand-in for the outside name-matching library's name: data or fielded data with its properties.
package com.dorrolia.rni.match;

import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.Objects;

public final class Name {
    private final String data;
    private final String[] fieldedData;
    private final LanguageCode language;
    private final LanguageCode hintLanguage;
    private final ISO15924 script;
    private final String uid;
    private final int entityType;
    private final LanguageCode languageOfOrigin;
    private final String[] fieldTypes;
    private final String gender;

    Name(String data, String[] fieldedData, LanguageCode language, LanguageCode hintLanguage, ISO15924 script,
         String uid, int entityType, LanguageCode languageOfOrigin, String[] fieldTypes, String gender) {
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

    /**
     * The data, or the fields joined by spaces.
     */
    public String getText() {
        return fieldedData == null ? String.valueOf(data) : String.join(" ", fieldedData);
    }

    /**
     * The same name with its script detected from the text and its language taken from the hint
     * or guessed from the script. A name without a letter cannot be completed.
     */
    public Name obtainCompletedName() throws ImpossibleNameContentException {
        String text = getText();
        if (text.codePoints().noneMatch(Character::isLetter)) {
            throw new ImpossibleNameContentException("Name has no letters: " + text);
        }
        ISO15924 completedScript = script != null ? script : ISO15924.detect(text);
        LanguageCode completedLanguage = language != null ? language
                : hintLanguage != null ? hintLanguage : LanguageCode.guess(completedScript);
        return new Name(data, fieldedData, completedLanguage, hintLanguage, completedScript, uid, entityType,
                languageOfOrigin, fieldTypes, gender);
    }

    public String getData() {
        return data;
    }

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

    public String[] getFieldTypes() {
        return fieldTypes;
    }

    public String getGender() {
        return gender;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name that && Objects.equals(data, that.data)
                && Arrays.equals(fieldedData, that.fieldedData) && language == that.language
                && hintLanguage == that.hintLanguage && script == that.script && Objects.equals(uid, that.uid)
                && entityType == that.entityType && languageOfOrigin == that.languageOfOrigin
                && Arrays.equals(fieldTypes, that.fieldTypes) && Objects.equals(gender, that.gender);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, Arrays.hashCode(fieldedData), language, script, uid, entityType);
    }

    @Override
    public String toString() {
        return getText();
    }
}
