/*
 * Holds one ServiceInstance in a public final field fixed at construction.
 */
package app.dispatch;

import service.ServiceInstance;

public final class ServiceHolder {

    public final ServiceInstance service;

    public ServiceHolder(ServiceInstance service) {
        this.service = service;
    }
}
