/*
 * Holds the five text values of an error element, each bound to a lowercase child tag. Every field
 * starts as an empty string, not null.
 */
package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

@Xml
public class CustomError {
    @PropertyElement(name = "errortype")
    public String errorType = "";
    @PropertyElement(name = "errormsg")
    public String errorMsg = "";
    @PropertyElement(name = "errorokurl")
    public String errorOkUrl = "";
    @PropertyElement(name = "erroryesurl")
    public String errorYesUrl = "";
    @PropertyElement(name = "errornourl")
    public String errorNoUrl = "";
}
