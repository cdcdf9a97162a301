/*
 * Listener contract that each request class reports to, tagged with the caller's flag.
 */
package com.rallevel.zuanke8.entity;

public interface BaseEntity {
    void onSuccess(Result result, int flag);

    void onFailed(Error error, int flag);

    void onFinished(int flag);
}
