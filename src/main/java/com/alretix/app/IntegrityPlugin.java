/*
 * Exposes the app's start-up integrity status to the page: check waits for the status through
 * AppIntegrity and resolves with whether the signer is trusted, whether the assets are valid, and
 * whether this is a debug build.
 */
package com.alretix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Integrity")
public class IntegrityPlugin extends Plugin {

  @PluginMethod
  public void check(PluginCall call) {
    // MainActivity.onCreate started the check; the status arrives once the asset hash is done.
    AppIntegrity.addStartCallback(status -> resolveResult(call, status));
  }

  /** Resolves the call with the given integrity status. */
  public static void resolveResult(PluginCall call, AppIntegrity.StartStatus status) {
    JSObject result = new JSObject();
    result.put("signer", status.signatureTrusted);
    result.put("assets", status.assetsValid);
    result.put("debug", BuildConfig.DEBUG);
    call.resolve(result);
  }
}
