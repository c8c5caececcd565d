/*
 * Routes bridge requests named UgenDownloadDialogInteraction to a single DownloadDialog. register
 * adds a handler for that name, and handle maps the request's InteractionType number to one dialog
 * action before replying with an empty JSON object.
 */
package com.lorradex.dialog;

import com.lorradex.bridge.BridgeRouter;
import com.lorradex.bridge.JsonRequestHandler;
import com.lorradex.bridge.RequestContext;
import com.lorradex.download.dialog.DownloadDialog;
import org.json.JSONObject;

public class DownloadDialogInteractionHandler extends JsonRequestHandler<JSONObject, JSONObject> {

    public static void register(BridgeRouter router, DownloadDialog dialog){
        router.addHandler("UgenDownloadDialogInteraction", new DownloadDialogInteractionHandler(dialog));
    }


    private DownloadDialog dialog;

    /**
     * The reply carries no status, so a null request, a null dialog or an unknown type all get the
     * same empty object.
     */
    @Override
    public JSONObject handle(JSONObject data, RequestContext ctx) throws Exception{
        this.dispatch(data);
        return createResponse();
    }


    // Forwards the requested interaction (1-5) to the dialog; other values are ignored.
    private void dispatch(JSONObject data){
        if(data == null || dialog == null)return;

        // optInt gives 0 when the key is absent or not numeric, so such requests match no case and
        // do nothing.
        int type = data.optInt("InteractionType");

        switch(type){
            case 1:
                dialog.dismiss(null);
                break;
            case 2:
                dialog.confirm(null);
                break;
            case 3:
                dialog.cancel();
                break;
            case 4:
                dialog.showPrompt(null);
                break;
            case 5:
                dialog.retry(null);
                break;
        }
    }

    public DownloadDialogInteractionHandler(DownloadDialog dialog){
        this.dialog = dialog;
    }

    public JSONObject createResponse(){
        return new JSONObject();
    }
}
