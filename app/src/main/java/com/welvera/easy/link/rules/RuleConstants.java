/*
 * Non-instantiable holder for the rule-name string CONNECTIONCODE_RULE.
 */
package com.welvera.easy.link.rules;

public class RuleConstants {
    private RuleConstants() {}

    public static final String CONNECTIONCODE_RULE = "ConnectionCodeRule";
}
