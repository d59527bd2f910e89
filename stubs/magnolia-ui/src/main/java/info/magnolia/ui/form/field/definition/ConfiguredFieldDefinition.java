package info.magnolia.ui.form.field.definition;

/**
 * Stand-in for the host form framework's field definition, which no registry serves: the configuration a
 * transformer is created with.
 */
public class ConfiguredFieldDefinition {
}
