// Builds the editor page: bundles src/editor.js (Tiptap and the page's script) with esbuild into
// one classic script and inlines it into src/page.html, written as <output folder>/index.html.
// Usage: node editor/build.js target/assets
const fs = require('fs')
const path = require('path')
const esbuild = require('esbuild')

const outDir = process.argv[2]
if (!outDir) {
  console.error('usage: node build.js <output folder>')
  process.exit(2)
}

const result = esbuild.buildSync({
  entryPoints: [path.join(__dirname, 'src', 'editor.js')],
  bundle: true,
  format: 'iife',
  target: ['es2017', 'chrome61'],
  minify: true,
  write: false,
  logLevel: 'warning',
})
// Nothing inside the inlined script may close the script element.
const script = result.outputFiles[0].text.replace(/<\/(script)/gi, '<\\/$1')

const page = fs.readFileSync(path.join(__dirname, 'src', 'page.html'), 'utf8')
const marker = '/*EDITOR_SCRIPT*/'
if (!page.includes(marker)) throw new Error('page.html has no ' + marker)
fs.mkdirSync(outDir, { recursive: true })
const outFile = path.join(outDir, 'index.html')
fs.writeFileSync(outFile, page.replace(marker, () => script))
console.log('editor page written to ' + outFile + ' (' + fs.statSync(outFile).size + ' bytes)')
