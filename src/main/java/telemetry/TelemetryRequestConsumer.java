/*
 * Carries one TelemetryRecord into a client call. When run against the connected TelemetryService,
 * it sends the record through the service's TelemetryStub and completes the task with null.
 */
package telemetry;

import apicall.ClientCall;

import service.BaseClient;
import service.TelemetryRecord;

import taskresult.TaskCompleter;

public final class TelemetryRequestConsumer implements ClientCall {
    public final TelemetryRecord request;

    public TelemetryRequestConsumer(TelemetryRecord request) {
        this.request = request;
    }

    @Override
    public final void accept(Object client, Object completer) {
        // The completer is called right after send returns, so the task reports success without
        // any reply from the service.
        BaseClient service = (TelemetryService) client;
        ((TelemetryStub) service.getService()).send(request);
        ((TaskCompleter) completer).complete(null);
    }
}
