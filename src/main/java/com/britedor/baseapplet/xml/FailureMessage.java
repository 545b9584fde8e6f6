package com.britedor.baseapplet.xml;

public class FailureMessage {
    public CustomError customError = new CustomError();
}
