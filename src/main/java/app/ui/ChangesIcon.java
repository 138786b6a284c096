package app.ui;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Function3 adapter. invoke unboxes the Color and forwards to render.
 */
final class ChangesIcon implements Function3 {
   public static final ChangesIcon INSTANCE = new ChangesIcon();

   ChangesIcon() {
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1162119305, startOffset = 2870, endOffset = 3009)
   public final void render(long color, Composer composer, int changed) {
      // Probes the color only when the caller left its state bits (mask 6) unknown. The probe sets
      // 4 if the color changed and 2 if it is the same.
      if ((changed & 6) == 0) {
         changed |= composer.changed(color) ? 4 : 2;
      }

      if (!composer.shouldExecute((changed & 19) != 18, changed & 1)) {
         composer.skipToGroupEnd();
      } else {
         // changed << 9 & 7168 moves the color's state bits 1–3 onto bits 10–12, the fourth
         // argument's slot. For example, 4 becomes 2048.
         ConductorIconsKt.Icon_PP81a7o(
            ConductorIcons.INSTANCE.getChanges(), null, Dp.constructor_impl((float)14), Color.box_impl(color), "Changes", composer, IconDef.$stable | 24960 | changed << 9 & 7168, 2
         );
      }
   }

   @Override
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   public Object invoke(Object color, Object composer, Object changed) {
      this.render(((Color)color).unbox_impl(), (Composer)composer, ((Number)changed).intValue());
      return Unit.INSTANCE;
   }
}
