/*
 * Holds the client's copy of the last party sync as public static fields, which the overlay and
 * other client code read directly. apply overwrites every field from a PartySyncPayload, or calls
 * clear when the payload is null. clear restores the defaults: empty strings, false flags, a
 * maximum size of 6 and new empty lists. Null strings from the payload become empty strings, and
 * null lists become empty lists.
 */
package net.mcreator.bleachcraft.client.party;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.bleachcraft.network.PartySyncPayload;

public final class PartyOverlayClientState {
   public static String owner = "";
   public static List<String> members = Collections.emptyList();
   public static String selfId = "";
   public static String selfName = "";
   public static String partyId = "";
   public static String leaderId = "";
   public static String statusMessage = "";
   public static boolean inParty = false;
   public static boolean isLeader = false;
   public static int maxSize = 6;
   public static List<PartySyncPayload.PlayerEntry> memberEntries = new ArrayList<>();
   public static List<PartySyncPayload.PlayerEntry> pendingInvites = new ArrayList<>();
   public static List<PartySyncPayload.PlayerEntry> availablePlayers = new ArrayList<>();

   private PartyOverlayClientState() {
   }

   public static void apply(PartySyncPayload payload) {
      if (payload == null) {
         clear();
      } else {
         owner = safe(payload.owner());
         // List.copyOf gives an unmodifiable copy and throws NullPointerException if any name in
         // the payload is null.
         members = payload.members() == null ? Collections.emptyList() : List.copyOf(payload.members());
         selfId = safe(payload.selfId());
         selfName = safe(payload.selfName());
         partyId = safe(payload.partyId());
         leaderId = safe(payload.leaderId());
         statusMessage = safe(payload.statusMessage());
         inParty = payload.inParty();
         isLeader = payload.isLeader();
         // A size of zero or less falls back to 6, the same value clear uses.
         maxSize = payload.maxSize() <= 0 ? 6 : payload.maxSize();
         // Each entry list is copied into a new mutable ArrayList, so the state holds its own
         // lists rather than the payload's.
         memberEntries = payload.memberEntries() == null ? new ArrayList<>() : new ArrayList<>(payload.memberEntries());
         pendingInvites = payload.pendingInvites() == null ? new ArrayList<>() : new ArrayList<>(payload.pendingInvites());
         availablePlayers = payload.availablePlayers() == null ? new ArrayList<>() : new ArrayList<>(payload.availablePlayers());
      }
   }

   public static void clear() {
      owner = "";
      members = Collections.emptyList();
      selfId = "";
      selfName = "";
      partyId = "";
      leaderId = "";
      statusMessage = "";
      inParty = false;
      isLeader = false;
      maxSize = 6;
      memberEntries = new ArrayList<>();
      pendingInvites = new ArrayList<>();
      availablePlayers = new ArrayList<>();
   }

   /**
    * This helper does not trim; the overlay trims names when it reads them.
    */
   private static String safe(String value) {
      return value == null ? "" : value;
   }
}
