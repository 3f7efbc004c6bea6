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
    public final ApiSpec.Client buildClient(Context ctx, Looper looper, ClientSettings callbacks, Object options, ConnectionListener failures, FailureListener settings) {
        return new TelemetryService(ctx, looper, callbacks, (TelemetryOptions) options, failures, settings);
    }
}
