package service;

/**
 * A service that an app.dispatch.ServiceHolder holds; nothing in the tree calls a member of it.
 */
public interface ServiceInstance {
}
