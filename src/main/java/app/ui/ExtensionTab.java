/*
 * Lists three extension tabs in declaration order: Marketplace, Installed, Updates.
 */
package app.ui;

public enum ExtensionTab {
   Marketplace,
   Installed,
   Updates;
}
