#!/usr/bin/env bash
# Generates the Java classes of src/main/proto with Debian's protoc (3.21.x; runtime protobuf-java 3.25.x).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/proto
rm -rf $out && mkdir -p $out
protoc -I src/main/proto --java_out=$out src/main/proto/*.proto
