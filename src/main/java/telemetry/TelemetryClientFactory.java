/*
 * Builds the TelemetryService connection for the telemetry API, passing every argument through.
 * The generic options are cast to TelemetryOptions, so options of any other type fail with a
 * ClassCastException.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import apicall.ConnectionListener;
import apicall.FailureListener;

import apiclient.ApiSpec;

import service.ClientSettings;
import service.TelemetryOptions;

final class TelemetryClientFactory extends ApiSpec.ClientFactory {
    @Override
    public final ApiSpec.Client buildClient(Context ctx, Looper looper, ClientSettings clientSettings, Object options, ConnectionListener connectionListener, FailureListener failureListener) {
        return new TelemetryService(ctx, looper, clientSettings, (TelemetryOptions) options, connectionListener, failureListener);
    }
}
