/*
 * Message that writes its own fields after the type index byte.
 */
package com.brarira.felled.network;

import net.minecraft.network.FriendlyByteBuf;

public interface FelledMessage {
    void encode(FriendlyByteBuf buf);
}
