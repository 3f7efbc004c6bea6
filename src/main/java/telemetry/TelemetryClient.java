/*
 * Sends TelemetryRecord objects to a bound telemetry service through the ApiClient machinery.
 * TELEMETRY_API ties together a name, a TelemetryClientFactory and a key, which lets the base
 * class build a TelemetryService connection. sendRequest wraps one record in a
 * TelemetryRequestConsumer inside a TaskCall, hands it to execute and returns the resulting Task.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import apicall.TaskCall;

import apiclient.ApiClient;
import apiclient.ApiSpec;

import featureset.TelemetryFeatures;

import service.TelemetryLogger;
import service.TelemetryOptions;
import service.TelemetryRecord;

public final class TelemetryClient extends ApiClient implements TelemetryLogger {
    public static final int NO_FLAGS = 0;

    private static final ApiSpec.ClientKey CLIENT_KEY = new ApiSpec.ClientKey();
    private static final ApiSpec.ClientFactory CLIENT_FACTORY = new TelemetryClientFactory();
    private static final ApiSpec TELEMETRY_API =
            new ApiSpec("ClientTelemetry.API", CLIENT_FACTORY, CLIENT_KEY);

    public TelemetryClient(Context ctx, TelemetryOptions options) {
        super(ctx, TELEMETRY_API, options, ApiClient.Settings.DEFAULT);
    }

    @Override
    public final Task sendRequest(TelemetryRecord request) {
        TaskCall.Builder builder = TaskCall.builder();
        builder.setFeatures(TelemetryFeatures.TELEMETRY);
        builder.setAutoResolve(false);
        builder.setCall(new TelemetryRequestConsumer(request));
        return execute(builder.build());
    }
}
