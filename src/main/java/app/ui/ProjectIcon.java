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
 * Draws the folder icon at 15 dp, labelled "Project" and tinted with the passed color.
 */
final class ProjectIcon implements Function3 {
   public static final ProjectIcon INSTANCE = new ProjectIcon();

   ProjectIcon() {
   }

   @Composable
   @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
   @FunctionKeyMeta(key = -1200800334, startOffset = 2508, endOffset = 2636)
   public final void render(long color, Composer composer, int changed) {
      if ((changed & 6) == 0) {
         changed |= composer.changed(color) ? 4 : 2;
      }

      // With changed = 0 and an unchanged color, the probe gives 2, and 2 & 19 = 2 ≠ 18, so the
      // body runs. Skipping also needs the caller to set bit 16.
      if (!composer.shouldExecute((changed & 19) != 18, changed & 1)) {
         composer.skipToGroupEnd();
      } else {
         // 24960 = 384 + 24576 marks the size and the "Project" description (third and fifth
         // arguments) as static.
         ConductorIconsKt.Icon_PP81a7o(
            ConductorIcons.INSTANCE.getFolder(), null, Dp.constructor_impl((float)15), Color.box_impl(color), "Project", composer, IconDef.$stable | 24960 | changed << 9 & 7168, 2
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
