package com.dorrolia.rni.es.dynamic;

/**
 * An interface to represent a document inside a dynamic index. All documents in a dynamic index must have a unique ID.
 */
public interface Document {

    /**
     * Used to fetch the unique ID for the document.
     * @return the unique ID for the document.
     */
    int getId();
}
