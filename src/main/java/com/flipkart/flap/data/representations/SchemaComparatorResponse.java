/*
 * Carries whether a schema comparison found the schemas compatible.
 */
package com.flipkart.flap.data.representations;

import java.beans.ConstructorProperties;

public class SchemaComparatorResponse {
    boolean isCompatible;

    public boolean isCompatible() {
        return isCompatible;
    }

    public void setCompatible(boolean isCompatible) {
        this.isCompatible = isCompatible;
    }

    /**
     * The no-arg constructor and setter allow bean-style deserialization; the annotated
     * constructor allows creation through the constructor.
     */
    public SchemaComparatorResponse(){

    }

    @ConstructorProperties({"isCompatible"})
    public SchemaComparatorResponse(boolean isCompatible) {
        this.isCompatible = isCompatible;
    }
}
