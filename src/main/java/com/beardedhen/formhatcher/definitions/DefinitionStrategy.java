package com.beardedhen.formhatcher.definitions;

import org.simpleframework.xml.strategy.TreeStrategy;

/**
 * The strategy form definitions are read with: Simple's own tree strategy (no class or id
 * attributes in the documents).
 */
public class DefinitionStrategy extends TreeStrategy {
}
