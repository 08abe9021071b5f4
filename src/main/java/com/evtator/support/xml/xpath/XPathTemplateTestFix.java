/*
 * Declares a single void method, fixTemplateTest, taking no arguments.
 */
package com.evtator.support.xml.xpath;

public interface XPathTemplateTestFix {
    public void fixTemplateTest();
}
