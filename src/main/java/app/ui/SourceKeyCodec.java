package app.ui;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class SourceKeyCodec {
   // Keys have the form "<type>:<id>".
   private static final String formatSourceRef(ItemRecord sourceRef) {
      String key;
      if (sourceRef instanceof ItemRecord.FlowRef) {
         key = "flow:" + ((ItemRecord.FlowRef)sourceRef).getId();
      } else if (sourceRef instanceof ItemRecord.PipelineRef) {
         key = "pipeline:" + ((ItemRecord.PipelineRef)sourceRef).getId();
      } else {
         // A null ref or any other subtype throws here.
         if (!(sourceRef instanceof ItemRecord.ChainRef)) {
            throw new NoWhenBranchMatchedException();
         }
         key = "chain:" + ((ItemRecord.ChainRef)sourceRef).getId();
      }
      return key;
   }

   /**
    * A missing colon, an empty id or an unknown type all yield null. Only the first colon splits,
    * so "flow:a:b" keeps id "a:b". A ref with an empty id never round-trips.
    */
   private static final ItemRecord parseSourceRef(String sourceKey) {
      String type = StringsKt.substringBefore(sourceKey, ':', "");
      String id = StringsKt.substringAfter(sourceKey, ':', "");
      return id.length() == 0 ? null : (type.equals("flow") ? new ItemRecord.FlowRef(id) : (type.equals("pipeline") ? new ItemRecord.PipelineRef(id) : (type.equals("chain") ? new ItemRecord.ChainRef(id) : null)));
   }

   public static final ItemRecord decodeSourceRef(String value) {
      return parseSourceRef(value);
   }

   public static final String encodeSourceRef(ItemRecord value) {
      return formatSourceRef(value);
   }
}
