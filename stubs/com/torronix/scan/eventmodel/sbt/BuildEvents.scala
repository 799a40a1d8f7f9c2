// Stand-in for the outside build-scan event model: build-level events (build start/finish,
// environment, settings, failures, projects, downloads, user data).
package com.torronix.scan.eventmodel.sbt

import java.lang.{Long => JLong}
import java.util.{List => JList}

import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0

final case class SbtBuildStarted_1_0(sbtVersion: String)
final case class SbtBuildFinished_1_0(failed: Boolean)
final case class SbtRequestedCommands_1_0(commands: JList[String])
final case class SbtOs_1_0(family: String, name: String, version: String, arch: String)
final case class SbtBuildModes_1_0(interactive: Boolean, batch: Boolean, client: Boolean, server: Boolean,
                                   offline: Boolean, continuous: Boolean)
final case class SbtHardware_1_0(numProcessors: Int)
final case class SbtJvm_1_0(version: String, vendor: String, runtimeName: String, runtimeVersion: String,
                            classVersion: String, vmInfo: String, vmName: String, vmVersion: String, vmVendor: String)
final case class SbtEncoding_1_0(defaultCharset: String)
final case class SbtLocality_1_0(localeLanguage: String, localeCountry: String, localeVariant: String,
                                 timeZoneId: String, timeZoneOffsetMillis: Int)
final case class SbtBuildAgent_1_0(username: String, localHostname: String, publicHostname: String,
                                   localIpAddresses: JList[String])
final case class SbtBuildScanUploadSettings_1_0(backgroundUpload: Boolean)
final case class SbtUserCaptureSettings_1_1(buildLogging: Boolean, resourceUsage: Boolean)
final case class SbtBasicMemoryStats_1_0(maxMemory: Long)

/** taskId and failureId are null when the failure has no task or no captured exception. */
final case class SbtFailure_1_0(taskId: JLong, message: String, failureId: JLong)

final case class SbtArtifactDownloadStarted_1_0(projectId: Long, downloadId: Long, url: String)
final case class SbtArtifactDownloadFinished_1_0(downloadId: Long)

final case class SbtBuildId_2_0(id: Long, rootDir: SbtFileRef_1_0)
final case class SbtProjectId_2_0(id: Long, buildId: Long, projectId: String)

final case class SbtUserTag_1_0(tag: String)
final case class SbtUserNamedValue_1_0(name: String, value: String)
final case class SbtUserLink_1_0(label: String, url: String)
