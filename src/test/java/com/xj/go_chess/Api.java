package com.xj.go_chess;

import com.xj.go_chess.tools.Bean;
import com.xj.go_chess.tools.NetworkRequestInterface;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Direct calls to the stand-in server for test preconditions, answered on the main looper. */
final class Api {
    private Api() {
    }

    /** The first answer's token (or "ok") on success, else the server's message (or "error"). */
    static String call(String path, String... keyValues) {
        NetworkRequestInterface request = NetworkRequestInterface.getInterface().setUrl(path);
        for (int i = 0; i < keyValues.length; i += 2) {
            request.addData(keyValues[i], keyValues[i + 1]);
        }
        AtomicReference<String> answer = new AtomicReference<>();
        request.getState(new NetworkRequestInterface.State() {
            @Override
            public void onSuccess(ArrayList<Bean> list) {
                String token = list.isEmpty() ? null : list.get(0).getApp_sso_token();
                answer.set(token == null || token.isEmpty() ? "ok" : token);
            }

            @Override
            public void onAbnormal(String code, String msg) {
                answer.set(msg);
            }

            @Override
            public void onError() {
                answer.set("error");
            }
        }).requestData();
        ServerSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    static String login(String phone, String password) {
        return call("/app/sso/login", "phonenumber", phone, "password", password);
    }

    /** Registers the phone with the password and returns a login token. */
    static String account(String phone, String password) {
        call("/app/sso/registered", "phonenumber", phone, "password", password, "repassword", password);
        return login(phone, password);
    }
}
