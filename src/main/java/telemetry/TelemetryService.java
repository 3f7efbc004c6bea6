/*
 * Describes the connection to the telemetry service: the descriptor and start action used for
 * binding, the minimum service version and the required TELEMETRY features. The returned binder is
 * wrapped in a TelemetryStub, and the stored options are sent as a Bundle of service extras.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apicall.ConnectionListener;
import apicall.FailureListener;

import feature.Feature;

import featureset.TelemetryFeatures;

import service.ClientSettings;
import service.ServiceClient;
import service.TelemetryOptions;

public final class TelemetryService extends ServiceClient {
    private final TelemetryOptions options;

    public TelemetryService(Context ctx, Looper looper, ClientSettings clientSettings,
                     TelemetryOptions options, ConnectionListener connectionListener, FailureListener failureListener) {
        super(ctx, looper, 270, clientSettings, connectionListener, failureListener);
        this.options = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isBindingRequired() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder gives a null interface rather than a stub.
        if (binder == null) {
            return null;
        }

        // The descriptor matches getServiceDescriptor. A local object that is already a
        // TelemetryStub is reused, and otherwise a new TelemetryStub wraps the remote binder.
        IInterface stub = binder.queryLocalInterface(
                "com.google.android.gms.common.internal.service.IClientTelemetryService");

        return (stub instanceof TelemetryStub)
                ? stub
                : new TelemetryStub(binder);
    }

    @Override
    public final Feature[] getRequiredFeatures() {
        return TelemetryFeatures.ALL;
    }

    @Override
    protected final Bundle getServiceExtras() {
        // options is stored unchecked by the constructor, so a null value would throw a
        // NullPointerException here.
        return options.toBundle();
    }
}
