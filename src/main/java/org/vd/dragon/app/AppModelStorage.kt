/*
 * Stores an array of ClassificationModel as JSON in one file at the StoragePath location, using
 * Gson with a TypeToken for the array type. Saving overwrites the whole file. Loading returns null
 * when no file exists yet.
 */
package org.vd.dragon.app

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

class AppModelStorage(private val filePath:StoragePath) {
    private val type: Type = object : TypeToken<Array<ClassificationModel>>() {}.type
    /**
     * The path is resolved once, at construction.
     */
    private val file = File(filePath.getPath())
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * 保存分类
     */
    fun saveClassification(models: Array<ClassificationModel>) {
        val updatedJson = gson.toJson(models)
        file.writeText(updatedJson)
    }

    /**
     * 加载分类
     */
    fun loadClassification(): Array<ClassificationModel>? {
        if (!file.exists()) return null
        val json = file.readText()
        return gson.fromJson<Array<ClassificationModel>>(json, type)
    }
}
