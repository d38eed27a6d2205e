/*
 * Captures Map<String, CachedFrameworkModel> as a generic type so Gson can deserialize it.
 */
package com.baidu.searchbox.kmm

import com.google.gson.reflect.TypeToken

class CachedFrameworkTypeToken : TypeToken<Map<String, CachedFrameworkModel>>()
