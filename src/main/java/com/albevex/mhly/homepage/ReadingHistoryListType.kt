package com.albevex.mhly.homepage

import com.google.gson.reflect.TypeToken
import com.albevex.mhly.homepage.bean.ReadingHistoryItem

// Gson type token for deserializing the stored reading history list
class ReadingHistoryListType internal constructor() : TypeToken<List<ReadingHistoryItem>>()
