package com.baidu.searchbox.kmm

const val interopDirName = ".box-interop/"
private val fatBuildTaskName = "buildBoxFramework"
private val keyFrameworkName = "frameworkName"
private val readmeName = "README.md"
internal val initScript = """
#!/bin/bash

BOX_CHECK=${'$'}(which box)
if [ ! -n "${'$'}BOX_CHECK" ] || [ ! -f "${'$'}BOX_CHECK" ]; then
    echo "EasyBox not installed，please install!"
    exit -1
fi


""".trimStart()
