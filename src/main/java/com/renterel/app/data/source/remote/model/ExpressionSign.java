/*
 * Plain holder for the getSign route's reply; its fields are public and unchecked.
 */
package com.renterel.app.data.source.remote.model;

/**
 * The sign that a module zip download carries, with the base URL of the zips.
 */
public class ExpressionSign {
    public String expressionTemplateURLHeader;
    public String sign;
}
