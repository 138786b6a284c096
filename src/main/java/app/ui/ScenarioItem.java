/*
 * Holds one scenario's title and description, the value ScenarioGroup maps each item id to.
 */
package app.ui;

public record ScenarioItem(String title, String description) {
}
