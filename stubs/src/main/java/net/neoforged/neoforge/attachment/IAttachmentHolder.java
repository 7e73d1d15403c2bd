// Stand-in for the host (net.neoforged.neoforge.attachment): the members the mods call; not the real library.
package net.neoforged.neoforge.attachment;

public class IAttachmentHolder {
}
