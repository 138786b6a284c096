/*
 * Builds one PanelState when the class loads and hands that same instance to every getDefaultState
 * caller.
 */
package app.ui;

public final class PanelDefaults {
   private static final PanelState defaultState = new PanelState(
      "",
      TargetSpec.DEFAULT,
      null,
      0,
      false,
      false,
      60,
      null
   );

   public static final PanelState getDefaultState() {
      return defaultState;
   }
}
