/*
 * Adds a patch file to the running app's class loader by reflection. It reads the loader's
 * pathList, has it build elements for the patch through makePathElements, then writes back a
 * dexElements array with the patch's elements ahead of the existing ones. Lookups scan that array
 * in order, so a class present in the patch is found before the app's own copy; classes that are
 * already loaded stay as they were.
 */
package com.jalbeto.studio.Util;

import com.jalbeto.studio.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HotFix {
    public static void injectPatch(Application application, File patch) throws IllegalAccessException, InvocationTargetException {
        // A missing patch file leaves the class loader unchanged.
        if(!patch.exists()){
            return;
        }
        // 1、获取pathList
        ClassLoader classLoader = application.getClassLoader();
        Field pathListField = ShareReflectUtil.findField(classLoader, "pathList");
        Object dexPathList = pathListField.get(classLoader);

        // 2、反射得到makePathElements 参数
        // java.util.List<java.io.File> files,
        // java.io.File optimizedDirectory,
        // java.util.List<java.io.IOException> suppressedExceptions
        List<File> files = new ArrayList<>();
        files.add(patch);

        // The app's code cache directory serves as the optimized-output directory for the patch.
        File optimizedDirectory = application.getCodeCacheDir();          // /data/data/包名/code_cache/...

        List<IOException> suppressedExceptions = new ArrayList<>();

        // 3、生成补丁文件对应的dexElements
        Method makeDexElements = ShareReflectUtil.findMethod(dexPathList,
                "makePathElements", List.class, File.class, List.class);
        Object[] elements = (Object[]) makeDexElements.invoke(dexPathList,files, optimizedDirectory, suppressedExceptions);

        // 4、进行合并
        Field dexElementsField = ShareReflectUtil.findField(dexPathList, "dexElements");
        Object[] dexElements = (Object[]) dexElementsField.get(dexPathList);

        // The array takes the element type of the patch's first element; e.g. 1 patch element and
        // 3 existing gives length 4, with the patch at index 0 and the old ones at 1 to 3.
        Object[] newElements = (Object[]) Array.newInstance(elements[0].getClass(),
                elements.length + dexElements.length);

        // 参数1 源数组 参数2 源数组开始位置 参数3 目标数组 参数4 目标数组开始位置 参数5 长度
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        System.arraycopy(dexElements, 0, newElements, elements.length, dexElements.length);

        // 5、重新赋值给pathList的dexElements
        dexElementsField.set(dexPathList, newElements);
    }

}
