/*
 * Forwards commands from a watch to WearOsCameraService as Intent actions, passing the sender's
 * node id as an extra. The first sender becomes the active node, and messages from other nodes are
 * ignored until that node sends disconnect_from_wear.
 */
package com.bravara.samsungaccesories.service;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MyWearableListenerService extends WearableListenerService {
   private final String logTag = "WearableListener";
   private String activeNodeId;

   private final void sendCommand(String command) {
      Intent intent = new Intent(this, WearOsCameraService.class);
      intent.setAction(command);
      intent.putExtra("activeNodeId", this.activeNodeId);
      this.startService(intent);
   }

   @Override
   public void onMessageReceived(MessageEvent message) {
      String value = this.activeNodeId;
      // Messages from any node other than the active one are ignored
      if (value != null && !value.equals(message.getSourceNodeId())) {
      } else {
         this.activeNodeId = message.getSourceNodeId();
         value = message.getPath();
         List<String> parts = StringsKt.split(value, new String[]{"/"}, false, 0);
         // Splitting a path such as "/x/take_photo" gives ["", "x", "take_photo"], so index 2 is
         // the command; a path with fewer than two slashes yields under three parts and get(2)
         // throws.
         value = parts.get(2);
         StringBuilder builder = new StringBuilder();
         builder.append("onMessageReceived, actual command: ");
         builder.append(value);
         String logMessage = builder.toString();
         Log.d(this.logTag, logMessage);
         if (Intrinsics.areEqual(value, "disconnect_from_wear")) {
            // Cleared before sendCommand, so the disconnect intent carries a null node id and the
            // next message from any node is accepted.
            this.activeNodeId = null;
         }

         this.sendCommand(value);
      }
   }
}
