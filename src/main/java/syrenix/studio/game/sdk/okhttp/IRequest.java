package syrenix.studio.game.sdk.okhttp;

/** The handle of a request on its way, given to IHttpManager.Callback.onRequest. */
public interface IRequest {
}
