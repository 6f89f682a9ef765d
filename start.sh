#!/usr/bin/env bash
# Starts the stand-in server with NSR-AI (and the addon plugins) installed, beside the AI provider stand-in.
# Usage: ./start.sh [server-dir]   (default: server/). Console lines are read from stdin; "stop" ends it.
set -euo pipefail
cd "$(dirname "$0")"
dir=${1:-server}
launcher=stubs/target/standin-server-1.0.0-launcher.jar
jars=(core/target/nsr-ai-1.0.0.jar advancedstats/target/nsr-ai-advancedstats-1.0.0.jar randomchat/target/nsr-ai-randomchat-1.0.0.jar)
for f in "$launcher" "${jars[@]}"; do
  [ -f "$f" ] || { mvn -B -q package -DskipTests >&2; break; }
done
mkdir -p "$dir/plugins/NSR-AI"
cp "${jars[@]}" "$dir/plugins/"

# The AI stand-in answers the keys listed in ai-keys.txt (a key's prefix tells its provider).
keys="$dir/ai-keys.txt"
[ -f "$keys" ] || printf '# <key> [quota]\nAIzaStandInGeminiKey\nsk-ant-StandInClaudeKey\nsk-StandInOpenAIKey\n' > "$keys"
log="$dir/ai-stand-in.log"
java -cp "$launcher" standin.ai.AiProviderServer 0 "$keys" > "$log" 2>&1 &
ai_pid=$!
trap 'kill $ai_pid 2>/dev/null' EXIT
for _ in $(seq 300); do grep -qs listening "$log" && break; sleep 0.1; done
url=$(grep -o 'http://127.0.0.1:[0-9]*' "$log" | head -n1)

# Point the core's provider base URLs at the stand-in (ConfigUpdater adds the other defaults at start); a new
# config also gets the stand-in's Gemini key as its server key.
cfg="$dir/plugins/NSR-AI/config.yml"
[ -f "$cfg" ] || printf 'api-keys:\n- AIzaStandInGeminiKey\n' > "$cfg"
if grep -q '^api-base-urls:' "$cfg"; then
  sed -i -E "s#^(  (gemini|claude|openai): ).*#\1$url#" "$cfg"
else
  printf 'api-base-urls:\n  gemini: %s\n  claude: %s\n  openai: %s\n' "$url" "$url" "$url" >> "$cfg"
fi
java -jar "$launcher" "$dir"
