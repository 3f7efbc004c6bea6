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
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
        ApiSpec.ClientKey key = new ApiSpec.ClientKey();
        CLIENT_KEY = key;
        TelemetryClientFactory factory = new TelemetryClientFactory();
        CLIENT_FACTORY = factory;
        TELEMETRY_API = new ApiSpec("ClientTelemetry.API", factory, key);
    }

    private static final ApiSpec.ClientKey CLIENT_KEY;
    private static final ApiSpec.ClientFactory CLIENT_FACTORY;
    private static final ApiSpec TELEMETRY_API;

    public TelemetryClient(Context ctx, TelemetryOptions telemetryData) {
        super(ctx, TELEMETRY_API, telemetryData, ApiClient.Settings.DEFAULT);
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
