/*
 * Supplies one composable lambda that draws the refresh glyph. It is built once when the class
 * loads and shared through the INSTANCE getter.
 */
package app.ui;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RefreshIcon {
   public static final RefreshIcon INSTANCE = new RefreshIcon();
   /**
    * The key passed here matches the FunctionKeyMeta key on renderRefreshIcon.
    */
   private static Function2<Composer, Integer, Unit> refreshIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-2023996990, false, (Function2<Composer, Integer, Unit>) RefreshIcon::renderRefreshIcon);

   public final Function2<Composer, Integer, Unit> getRefreshIconLambda() {
      return refreshIconLambda;
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -2023996990, startOffset = 4065, endOffset = 4177)
   private static final Unit renderRefreshIcon(Composer composer, int changed) {
      // Skips drawing when the change bits say nothing changed and the composer allows it, keeping
      // the earlier output.
      if (!composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      } else {
         // Same call shape as the header close icon: 13F with the dim text colour; only the glyph
         // differs.
         ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getRefresh(), null, 13F, ConductorChromeTokens.INSTANCE.getTextDim(composer, 6), null, composer, IconDef.$stable | 384, 18);
         return Unit.INSTANCE;
      }
   }
}
