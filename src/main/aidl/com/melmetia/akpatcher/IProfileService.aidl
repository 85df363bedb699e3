package com.melmetia.akpatcher;

interface IProfileService {
    String preview(String packageName) = 1;
    String remove(String confirmation, int userId) = 2;
    void destroy() = 16777114;
}
