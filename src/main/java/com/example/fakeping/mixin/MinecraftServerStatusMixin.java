/*
 * Patches the server's status-building method so that, after it returns, the built status goes
 * through FakePingStatusLogic.buildFakeStatus and the return value is replaced only when that
 * logic produced a different object.
 */
package com.example.fakeping.mixin;

import com.example.fakeping.network.FakePingStatusLogic;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MinecraftServer.class, priority = 2000)
public abstract class MinecraftServerStatusMixin {
    @Inject(method = "buildServerStatus", at = @At("RETURN"), cancellable = true)
    private void fakeping$modifyBuiltStatus(CallbackInfoReturnable<ServerStatus> cir) {
        ServerStatus original = cir.getReturnValue();
        ServerStatus modified = FakePingStatusLogic.buildFakeStatus(original);
        // This is an identity comparison: buildFakeStatus hands back the very same instance when
        // nothing changes, so in that case the original return value is left in place.
        if (modified != original) {
            cir.setReturnValue(modified);
        }
    }
}
