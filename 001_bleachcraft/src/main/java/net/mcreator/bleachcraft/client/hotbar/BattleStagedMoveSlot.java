/*
 * Fixes the five staged-move slots. Each has an index from 0 to 4, the letter shown when no
 * binding exists, and its key translation key.
 */
package net.mcreator.bleachcraft.client.hotbar;

import java.util.Locale;

public enum BattleStagedMoveSlot {
   R(0, "R", "key.bleachcraft.move_r"),
   G(1, "G", "key.bleachcraft.move_g"),
   Z(2, "Z", "key.bleachcraft.move_z"),
   X(3, "X", "key.bleachcraft.move_x"),
   C(4, "C", "key.bleachcraft.move_c");

   private final int index;
   private final String keyLabel;
   private final String translationKey;

   private BattleStagedMoveSlot(int index, String keyLabel, String translationKey) {
      this.index = index;
      this.keyLabel = keyLabel;
      this.translationKey = translationKey;
   }

   public int index() {
      return this.index;
   }

   public String keyLabel() {
      return this.keyLabel;
   }

   public String translationKey() {
      return this.translationKey;
   }

   /**
    * Linear search; an index outside 0 to 4 gives null.
    */
   public static BattleStagedMoveSlot byIndex(int index) {
      for (BattleStagedMoveSlot slot : values()) {
         if (slot.index == index) {
            return slot;
         }
      }

      return null;
   }

   public static int indexForKeyLabel(String keyLabel) {
      if (keyLabel == null) {
         return -1;
      } else {
         // The label is trimmed and upper-cased with the root locale, so " z" maps to 2. A null
         // label or no match gives -1.
         String normalized = keyLabel.trim().toUpperCase(Locale.ROOT);

         for (BattleStagedMoveSlot slot : values()) {
            if (slot.keyLabel.equals(normalized)) {
               return slot.index;
            }
         }

         return -1;
      }
   }
}
