/*
 * Four constants naming parser kinds; the enum holds no behavior.
 */
package opl.tnt.donate.parser;

public enum ParserType {
    SAX, DOM, ANDROID_SAX, XML_PULL 
}
