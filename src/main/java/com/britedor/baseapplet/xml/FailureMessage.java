package com.britedor.baseapplet.xml;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

/**
 * The failuremessage element of a refused verifyserver reply. customError starts as an empty
 * CustomError, so callers can read its fields when the reply has none.
 */
@Xml
public class FailureMessage {
    @Element(name = "customerror")
    public CustomError customError = new CustomError();
}
